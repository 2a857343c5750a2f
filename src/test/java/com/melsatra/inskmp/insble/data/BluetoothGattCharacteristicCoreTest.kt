package com.melsatra.inskmp.insble.data

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothGattCharacteristicCoreTest {

    private fun characteristic(properties: Int) =
        BluetoothGattCharacteristic(UUID.fromString("0000ce81-0000-1000-8000-00805f9b34fb"), properties, 0)

    @Test
    fun characteristicRolesFollowTheirPropertyBits() {
        val notify = characteristic(PROPERTY_NOTIFY)
        val indicate = characteristic(PROPERTY_INDICATE)
        val readWrite = characteristic(PROPERTY_READ or PROPERTY_WRITE)

        assertTrue(BluetoothGattCharacteristicCore_androidKt.canNotify(notify))
        assertFalse(BluetoothGattCharacteristicCore_androidKt.isIndicate(notify))
        assertTrue(BluetoothGattCharacteristicCore_androidKt.isIndicate(indicate))
        assertTrue(BluetoothGattCharacteristicCore_androidKt.canReadAndWrite(readWrite))
        assertFalse(BluetoothGattCharacteristicCore_androidKt.canReadAndWrite(characteristic(PROPERTY_READ)))
        assertFalse(BluetoothGattCharacteristicCore_androidKt.canNotify("not a characteristic"))
        assertEquals("0000ce81-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristicCore_androidKt.getCharacterUuid(notify))
    }
}
