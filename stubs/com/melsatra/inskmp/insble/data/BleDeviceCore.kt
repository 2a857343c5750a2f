// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.data.BleDeviceCore (outside code no registry
// serves): a scanned BLE device. The app builds it from the scanner's device object alone and leaves the seven
// scan-record fields null.
package com.melsatra.inskmp.insble.data

class BleDeviceCore(
    val bleDevice: Any?,
    val name: String?,
    val rssi: Int?,
    val scanRecord: ByteArray?,
    val timestamp: Long?,
    val manufacturerData: Any?,
    val serviceUuids: List<Any>?,
    val connectable: Boolean?
)
