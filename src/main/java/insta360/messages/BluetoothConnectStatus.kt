/*
 * Declares a proto3 enum for a Bluetooth connection state. Its ADAPTER decodes wire numbers
 * through fromValue, with the unknown constant as the proto3 default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class BluetoothConnectStatus(override val value: Int) : WireEnum {
    BLUETOOTH_CONNECT_STATUS_UNKNOWN(0),
    BLUETOOTH_CONNECT_STATUS_DISCONNECTED(1),
    BLUETOOTH_CONNECT_STATUS_CONNECTED(2),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<BluetoothConnectStatus> = object : EnumAdapter<BluetoothConnectStatus>(
            BluetoothConnectStatus::class,
            Syntax.PROTO_3,
            BLUETOOTH_CONNECT_STATUS_UNKNOWN
        ) {
            override fun fromValue(value: Int) = BluetoothConnectStatus.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): BluetoothConnectStatus? = when(value) {
            0 -> BLUETOOTH_CONNECT_STATUS_UNKNOWN
            1 -> BLUETOOTH_CONNECT_STATUS_DISCONNECTED
            2 -> BLUETOOTH_CONNECT_STATUS_CONNECTED
            else -> null
        }
    }
}
