/*
 * Lists offset states as proto3 integer codes, with a Wire adapter that writes each constant's
 * value and reads codes back through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class OffsetState(override val value: Int) : WireEnum {
  Common(0),

  SphereProtect(1),

  DivingWater(2),

  DivingWater23(3),

  Protect_A(4),

  Protect_S(5),

  Protect_Auto(6),

  Filter_ND16(7),

  Filter_ND32(8),

  Filter_ND64(9),

  DivingWaterPro(10),

  DivingAirPro(11),

  Filter_ND128(12),

  Filter_Joystick(13);

  companion object {

    /**
     * Common, code 0, is the identity value that an unset proto3 field reads back as.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<OffsetState> = object : EnumAdapter<OffsetState>(
        OffsetState::class,
        Syntax.PROTO_3,
        Common
    ) {
      override fun fromValue(value: Int): OffsetState? = OffsetState.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): OffsetState? {
      // Codes run without gaps from 0 to 13 but are not grouped by kind: Filter_ND128 is 12, after
      // the diving entries, so 12 gives Filter_ND128 and 14 gives null.
      return when(value) {
        0 -> Common
        1 -> SphereProtect
        2 -> DivingWater
        3 -> DivingWater23
        4 -> Protect_A
        5 -> Protect_S
        6 -> Protect_Auto
        7 -> Filter_ND16
        8 -> Filter_ND32
        9 -> Filter_ND64
        10 -> DivingWaterPro
        11 -> DivingAirPro
        12 -> Filter_ND128
        13 -> Filter_Joystick
        else -> null
      }
    }
  }
}
