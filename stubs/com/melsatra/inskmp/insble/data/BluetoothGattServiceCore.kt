// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.data.BluetoothGattServiceCore (outside code no
// registry serves): a GATT service, its characteristics and the platform object behind it.
package com.melsatra.inskmp.insble.data

class BluetoothGattServiceCore(
    val uuid: String,
    val characteristics: List<BluetoothGattCharacteristicCore>,
    val nativeService: Any
)
