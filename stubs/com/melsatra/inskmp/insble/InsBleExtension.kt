// Stand-in for the camera SDK's missing BLE helpers com.melsatra.inskmp.insble.InsBleExtensionKt (outside code no
// registry serves): wraps Android's GATT service and its characteristics in the SDK's platform-neutral types.
package com.melsatra.inskmp.insble

import android.bluetooth.BluetoothGattService
import com.melsatra.inskmp.insble.data.BluetoothGattCharacteristicCore
import com.melsatra.inskmp.insble.data.BluetoothGattServiceCore

fun BluetoothGattService.toBluetoothGattServiceCore(): BluetoothGattServiceCore =
    BluetoothGattServiceCore(uuid.toString(), characteristics.map { BluetoothGattCharacteristicCore(it.uuid.toString(), it) }, this)
