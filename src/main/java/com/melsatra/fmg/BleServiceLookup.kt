/*
 * Looks up the GATT service for the UUID given at construction by delegating entirely to the
 * wrapped connection object.
 */
package com.melsatra.fmg

import com.melsatra.inskmp.insble.data.BluetoothGattCore
import kotlinx.coroutines.CoroutineScope

@Suppress("ClassName")
internal class BleServiceLookup(
    private val bluetoothGatt: BluetoothGattCore,
    private val serviceUUID: String
) {
    suspend operator fun invoke(scope: CoroutineScope) = bluetoothGatt.getService(serviceUUID)
}
