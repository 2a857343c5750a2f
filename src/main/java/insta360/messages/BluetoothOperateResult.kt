/*
 * Defines a protobuf-3 enum of five result codes, 0 through 4. Encoding writes a constant's value,
 * and the companion ADAPTER turns a read integer back into a constant by calling fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class BluetoothOperateResult(
  override val `value`: Int
) : WireEnum {
  OPERATERESULT_UNKNOWN(0),
  OPERATERESULT_OPEN_SUCCESS(1),
  OPERATERESULT_OPEN_FAIL(2),
  OPERATERESULT_CLOSE_SUCCESS(3),
  OPERATERESULT_CLOSE_FAIL(4);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BluetoothOperateResult> = object :
        EnumAdapter<BluetoothOperateResult>(
      BluetoothOperateResult::class, 
      Syntax.PROTO_3, 
      OPERATERESULT_UNKNOWN
    ) {
      override fun fromValue(`value`: Int) = BluetoothOperateResult.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): BluetoothOperateResult? = when (value) {
      0 -> OPERATERESULT_UNKNOWN
      1 -> OPERATERESULT_OPEN_SUCCESS
      2 -> OPERATERESULT_OPEN_FAIL
      3 -> OPERATERESULT_CLOSE_SUCCESS
      4 -> OPERATERESULT_CLOSE_FAIL
      else -> null
    }
  }
}
