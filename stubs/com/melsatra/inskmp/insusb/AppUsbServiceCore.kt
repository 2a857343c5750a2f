// Stand-in for the camera SDK's missing USB link service com.melsatra.inskmp.insusb.AppUsbServiceCore (outside code
// no registry serves; these machines have no USB camera): release() ends the link once.
package com.melsatra.inskmp.insusb

class AppUsbServiceCore {
    @Volatile
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}
