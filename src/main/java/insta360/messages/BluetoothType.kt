/*
 * Defines a three-code protobuf-3 enum whose value is the integer written on the wire. The
 * companion ADAPTER reads integers back through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class BluetoothType(
  override val `value`: Int
) : WireEnum {
  BLUETOOTHTYPE_UNKNOWN(0),
  BLUETOOTHTYPE_BLE(1),
  BLUETOOTHTYPE_CLASSIC(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BluetoothType> = object : EnumAdapter<BluetoothType>(
      BluetoothType::class, 
      Syntax.PROTO_3, 
      BLUETOOTHTYPE_UNKNOWN
    ) {
      override fun fromValue(`value`: Int) = BluetoothType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): BluetoothType? = when (value) {
      0 -> BLUETOOTHTYPE_UNKNOWN
      1 -> BLUETOOTHTYPE_BLE
      2 -> BLUETOOTHTYPE_CLASSIC
      else -> null
    }
  }
}
