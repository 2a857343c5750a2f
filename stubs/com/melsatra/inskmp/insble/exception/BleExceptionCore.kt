// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.exception.BleExceptionCore (outside code no
// registry serves): why a BLE operation (MTU, notify/indicate registration, write) failed.
package com.melsatra.inskmp.insble.exception

class BleExceptionCore(val code: Int, val description: String) {
    override fun toString() = "BleExceptionCore(code=$code, description=$description)"
}
