// Stand-in for the camera SDK's missing BLE manager com.melsatra.inskmp.insble.BleManagerCore (outside code no
// registry serves). The radio is a device: these machines have none, so the peripherals in range are whatever radio
// is set (a stand-in camera in a run); with none set, connecting and advertising fail as with Bluetooth off.
package com.melsatra.inskmp.insble

import com.melsatra.inskmp.insble.callback.BleStopWakeupCallbackCore
import com.melsatra.inskmp.insble.callback.BleWakeupCallbackCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.sdk.camera.core.UnifiedTransport
import com.melsatra.sdk.camera.core.model.CameraType
import java.io.IOException

object BleManagerCore {

    /** What is in radio range: a GATT link to a scanned device, and the cameras a wake-up advertisement reaches. */
    interface Radio {
        fun connect(device: BleDeviceCore): UnifiedTransport.Link

        /** Whether a sleeping camera of this model whose serial ends so woke up. */
        fun wakeUp(cameraType: CameraType, serialSuffix: String): Boolean
    }

    const val ERROR_NO_RADIO = 1
    const val ERROR_NO_ANSWER = 2

    @Volatile
    var radio: Radio? = null

    /** The largest chunk one BLE write carries; longer data goes out in chunks of this size. */
    @Volatile
    var writeSplitSize = 20
        private set

    fun setSplitWriteNum(size: Int) {
        writeSplitSize = size
    }

    fun connect(device: BleDeviceCore): UnifiedTransport.Link =
        (radio ?: throw IOException("no Bluetooth radio")).connect(device)

    fun startWakeupAdvertise(cameraType: CameraType, serialSuffix: String, callback: BleWakeupCallbackCore) {
        val current = radio ?: return callback.wakeupError(ERROR_NO_RADIO)
        if (current.wakeUp(cameraType, serialSuffix)) callback.wakeupSuccess() else callback.wakeupError(ERROR_NO_ANSWER)
    }

    @JvmStatic
    fun stopWakeupAdvertise(callback: BleStopWakeupCallbackCore) {
        if (radio == null) return callback.stopWakeupError(ERROR_NO_RADIO)
        callback.stopWakeupSuccess()
    }
}
