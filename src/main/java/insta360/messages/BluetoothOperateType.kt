/*
 * Defines a protobuf-3 enum with codes 0, 1 and 2. The companion ADAPTER serializes a constant by
 * its value and deserializes through fromValue, so the two mappings must stay in step.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class BluetoothOperateType(
  override val `value`: Int
) : WireEnum {
  Operate_TYPE_UNKNOWN(0),
  Operate_TYPE_OPEN(1),
  Operate_TYPE_CLOSE(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BluetoothOperateType> = object : EnumAdapter<BluetoothOperateType>(
      BluetoothOperateType::class, 
      Syntax.PROTO_3, 
      Operate_TYPE_UNKNOWN
    ) {
      // Delegating here keeps a single lookup table. A new constant needs a matching branch in
      // fromValue before it can be decoded.
      override fun fromValue(`value`: Int) = BluetoothOperateType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): BluetoothOperateType? = when (value) {
      0 -> Operate_TYPE_UNKNOWN
      1 -> Operate_TYPE_OPEN
      2 -> Operate_TYPE_CLOSE
      else -> null
    }
  }
}
