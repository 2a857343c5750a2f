/*
 * Defines a protobuf-3 enum whose constants carry their wire integers in value. The companion
 * ADAPTER encodes a constant as that integer and decodes an integer back through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class BluetoothOpenType(
  override val `value`: Int
) : WireEnum {
  OPEN_TYPE_UNKNOWN(0),
  OPEN_TYPE_SCAN_CONNECT(1),
  OPEN_TYPE_DIRECT_CONNECT(2);

  companion object {
    /**
     * OPEN_TYPE_UNKNOWN is the adapter's identity value, which is the zero default of a proto3
     * enum field.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<BluetoothOpenType> = object : EnumAdapter<BluetoothOpenType>(
      BluetoothOpenType::class, 
      Syntax.PROTO_3, 
      OPEN_TYPE_UNKNOWN
    ) {
      override fun fromValue(`value`: Int) = BluetoothOpenType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): BluetoothOpenType? = when (value) {
      0 -> OPEN_TYPE_UNKNOWN
      1 -> OPEN_TYPE_SCAN_CONNECT
      2 -> OPEN_TYPE_DIRECT_CONNECT
      else -> null
    }
  }
}
