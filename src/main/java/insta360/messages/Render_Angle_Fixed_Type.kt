/*
 * Maps the wire integers 0, 1 and 2 of a proto3 enum to its constants and back for Wire, with
 * UNKNOWN_360 as the adapter's default for 0.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class Render_Angle_Fixed_Type(
  override val `value`: Int
) : WireEnum {
  UNKNOWN_360(0),
  YAW_360(1),
  ROLL_360(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<Render_Angle_Fixed_Type> = object : EnumAdapter<Render_Angle_Fixed_Type>(
      Render_Angle_Fixed_Type::class, 
      Syntax.PROTO_3, 
      UNKNOWN_360
    ) {
      override fun fromValue(`value`: Int): Render_Angle_Fixed_Type? = Render_Angle_Fixed_Type.fromValue(value)
    }

    /**
     * Any other integer yields null, which the adapter reports as an unknown enum constant.
     */
    @JvmStatic
    fun fromValue(`value`: Int): Render_Angle_Fixed_Type? = when (value) {
      0 -> UNKNOWN_360
      1 -> YAW_360
      2 -> ROLL_360
      else -> null
    }
  }
}
