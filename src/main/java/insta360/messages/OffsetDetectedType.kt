/*
 * Maps the wire integer codes for a detected offset type to enum constants and back, through a
 * Wire proto3 adapter that decodes via fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class OffsetDetectedType(override val value: Int) : WireEnum {
  Unkown(0),

  Auto_A(1),

  Auto_S(2),

  Auto_off(3),

  Auto_AS(4),

  Auto_ND16(5),

  Auto_ND32(6),

  Auto_ND64(7),

  Auto_ND128(8);

  companion object {

    /**
     * Unkown, code 0, is the identity constant, which is the proto3 default for an unset field.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<OffsetDetectedType> = object : EnumAdapter<OffsetDetectedType>(
        OffsetDetectedType::class,
        Syntax.PROTO_3,
        Unkown
    ) {
      override fun fromValue(value: Int): OffsetDetectedType? = OffsetDetectedType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): OffsetDetectedType? {
      // Codes 0 to 8 have no gaps, so 5 gives Auto_ND16, while 9 or any negative number gives
      // null.
      return when(value) {
        0 -> Unkown
        1 -> Auto_A
        2 -> Auto_S
        3 -> Auto_off
        4 -> Auto_AS
        5 -> Auto_ND16
        6 -> Auto_ND32
        7 -> Auto_ND64
        8 -> Auto_ND128
        else -> null
      }
    }
  }
}
