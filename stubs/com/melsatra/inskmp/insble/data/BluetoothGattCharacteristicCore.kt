// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.data.BluetoothGattCharacteristicCore (outside
// code no registry serves): a GATT characteristic and the platform object that the *_androidKt helpers take.
package com.melsatra.inskmp.insble.data

class BluetoothGattCharacteristicCore(
    val uuid: String,
    val nativeCharacteristic: Any
)
