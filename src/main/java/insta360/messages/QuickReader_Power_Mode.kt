/*
 * Maps the integers 0 to 3 to the four power-mode constants and back, so protobuf messages can
 * carry a mode as a varint. ADAPTER writes each constant's value and, when decoding, asks
 * fromValue for the matching constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class QuickReader_Power_Mode(
  override val value: Int
) : WireEnum {
  QuickReader_Power_Mode_Unknown(0),

  QuickReader_Power_Mode_Iphone(1),

  QuickReader_Power_Mode_Adapter(2),

  QuickReader_Power_Mode_PC_Android(3);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<QuickReader_Power_Mode> = object : EnumAdapter<QuickReader_Power_Mode>(
      QuickReader_Power_Mode::class, Syntax.PROTO_3, QuickReader_Power_Mode_Unknown) {
      override fun fromValue(`value`: Int): QuickReader_Power_Mode? = QuickReader_Power_Mode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): QuickReader_Power_Mode? = when (value) {
      0 -> QuickReader_Power_Mode_Unknown
      1 -> QuickReader_Power_Mode_Iphone
      2 -> QuickReader_Power_Mode_Adapter
      3 -> QuickReader_Power_Mode_PC_Android
      else -> null
    }
  }
}
