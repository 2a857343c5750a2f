/*
 * Lists the field-of-view types the protocol's messages use, each tied to a wire number from 0 to
 * 16. ADAPTER encodes and decodes them as proto3 enums, and its decoding goes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class FovType(
  public override val `value`: Int,
) : WireEnum {
  FOV_WIDE(0),
  FOV_LINEAR(1),
  FOV_ULTRAWIDE(2),
  FOV_NARROW(3),
  FOV_POV(4),
  FOV_LINEAR_PLUS(5),
  FOV_LINEAR_45HORIZON(6),
  FOV_TYPE_FPV(7),
  FOV_TYPE_SUPER(8),
  FOV_TYPE_TINYPLANET(9),
  FOV_TYPE_INFINITYWIDE(10),
  FOV_LINEAR_360HORIZON(11),
  FOV_LINEAR_22HORIZON(12),
  FOV_DEWARP(13),
  FOV_TYPE_MEGA(14),
  FOV_TYPE_TITAN(15),
  FOV_TYPE_SUPER_MICRO(16),
  ;

  public companion object {
    /**
     * FOV_WIDE, the zero member, is passed in as the adapter's default value.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<FovType> = object : EnumAdapter<FovType>(
      FovType::class,
      Syntax.PROTO_3,
      FOV_WIDE
    ) {
      override fun fromValue(value: Int): FovType? = FovType.fromValue(value)
    }

    /**
     * Each number from 0 through 16 appears once, and anything else returns null. A member added
     * to the enum must also get a branch here, or fromValue will never return it.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): FovType? = when (value) {
      0 -> FOV_WIDE
      1 -> FOV_LINEAR
      2 -> FOV_ULTRAWIDE
      3 -> FOV_NARROW
      4 -> FOV_POV
      5 -> FOV_LINEAR_PLUS
      6 -> FOV_LINEAR_45HORIZON
      7 -> FOV_TYPE_FPV
      8 -> FOV_TYPE_SUPER
      9 -> FOV_TYPE_TINYPLANET
      10 -> FOV_TYPE_INFINITYWIDE
      11 -> FOV_LINEAR_360HORIZON
      12 -> FOV_LINEAR_22HORIZON
      13 -> FOV_DEWARP
      14 -> FOV_TYPE_MEGA
      15 -> FOV_TYPE_TITAN
      16 -> FOV_TYPE_SUPER_MICRO
      else -> null
    }
  }
}
